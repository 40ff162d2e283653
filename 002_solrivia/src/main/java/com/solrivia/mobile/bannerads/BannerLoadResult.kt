package com.solrivia.mobile.bannerads

/** 横幅加载结果：成功 / 失败二态。 */
sealed class BannerLoadResult
