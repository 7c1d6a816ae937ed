package com.google.android.vending.licensing;

/** Stand-in for the Play licensing library's policy: only the answer codes the app reads. */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
}
