package com.dordania.google;

public final class R {
    private R() {}
}
