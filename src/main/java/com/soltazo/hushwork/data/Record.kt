package com.soltazo.hushwork.data

import kotlinx.serialization.Serializable

/**
 * 一个关卡保存的记录：剩余时间（毫秒）、错误数。
 */
@Serializable
data class Record(val spareMs: Long, val strikes: Int)
