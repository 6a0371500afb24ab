package com.example.uniplugin_download;

public final class R {
    private R(){}
}
