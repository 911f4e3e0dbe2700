/*
 * Subclasses AndroidX FileProvider unchanged, giving a separately named provider class.
 */
package com.pelriza.searchlight.utils

import androidx.core.content.FileProvider

class ExternalFileProvider : FileProvider()
