package com.solrivia.mobile.bannerads

/** 加载失败的结果。[error] 为失败原因。 */
data class BannerLoadFailure(val error: String) : BannerLoadResult()
