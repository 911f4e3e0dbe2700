/*
 * Lists three video fit choices: STRETCHED, ORIGINAL and CROP.
 */
package com.pelriza.searchlight.enums

enum class VideoFitType {
    STRETCHED,
    ORIGINAL,
    CROP
}
