package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ResponseData

/**
 * 加载成功的结果。[responseData] 为本次响应数据。
 */
data class BannerLoadSuccess(val responseData: ResponseData) : BannerLoadResult()
