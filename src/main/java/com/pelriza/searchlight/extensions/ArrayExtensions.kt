/*
 * Stateless extension helpers over arrays and lists, each callable on its own.
 */
package com.pelriza.searchlight.extensions

import com.pelriza.searchlight.enums.AppRights
import com.pelriza.searchlight.video_access.grid.VideoGridCell

import java.util.ArrayList

fun <T> Array<T>.arrayToArrayList(): ArrayList<T> {
    val result = ArrayList<T>()

    for (item in this) {
        result.add(item)
    }

    return result
}

fun ArrayList<VideoGridCell>.printCellNames(): String  {
    // Each cell adds its index, a space, its first device's label and "; ", giving for example "0
    // A; 1 B; ".
    return this.foldIndexed("") {
            index, total, item ->
        total + index + " " + item.devices.first().cameraLabel + "; "
    }
}

fun Array<AppRights>.sortAppRights(): Array<AppRights> {
    // Slots that no input right fills keep the BI_VIEW_REPORTS placeholder.
    val result =  Array(this.size) {AppRights.BI_VIEW_REPORTS}

    // Known rights go to fixed slots whatever their input order; other rights are skipped.
    forEach {
        when(it){
            AppRights.BI_VIEW_REPORTS -> result[0] = it
            AppRights.BI_VIEW_OPERATION_AUDIT -> result[1] = it
            AppRights.BI_VIEW_SECURITY_AUDIT -> result[2] = it
            AppRights.BI_VIEW_BUSINESS_RULE -> result[3] = it
            AppRights.BI_VIEW_BUSINESS_ANALYTICS -> result[4] = it
            else -> {}
        }
    }

    return result
}

fun Any.isNotArray(): Boolean{
   // Relies on the default array toString text starting with "[", for example "[I@1b6d".
   return !this.toString().contains("[")
}
