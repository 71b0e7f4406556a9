/*
 * Orders comment list items by their comment's createdAt, largest first; equal values, including
 * two nulls, compare as zero.
 */
package com.renrirel.knownuggetssdk.announcementsnew

import com.renrirel.knownuggetssdk.modelClasses.CommentListItem
import java.util.Comparator

internal class CommentComparator : Comparator<CommentListItem> {
    override fun compare(o1: CommentListItem?, o2: CommentListItem?): Int {
        return if (o1?.comment?.createdAt == o2?.comment?.createdAt) 0 else if (o1?.comment?.createdAt!! < o2?.comment?.createdAt!!) 1 else -1
    }
}
