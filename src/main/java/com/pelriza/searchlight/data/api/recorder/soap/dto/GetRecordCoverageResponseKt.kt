package com.pelriza.searchlight.data.api.recorder.soap.dto
