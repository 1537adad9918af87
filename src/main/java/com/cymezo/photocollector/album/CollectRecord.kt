package com.cymezo.photocollector.album

import java.util.Date

/**
 * One collected person's record as the album lists it.
 */
class CollectRecord(
    val photoInfoId: Long,
    val transactionNo: String,
    val shootingTime: Date,
    val idCode: String,
    val name: String,
    val imageUrl: String
)
