package com.pelriza.searchlight.ui.view.textoverlay
