package com.pelriza.searchlight.featureflag;

public final class R {
    private R() {
    }
}
