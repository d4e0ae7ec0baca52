package com.talvario.FilterEngine;

public final class R {
}
