/*
 * Subclasses AndroidX FileProvider with no overrides, as another separately named provider class.
 */
package com.pelriza.searchlight.utils

import androidx.core.content.FileProvider

class SandboxFileProvider : FileProvider()
