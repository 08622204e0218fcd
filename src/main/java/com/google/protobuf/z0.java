package com.google.protobuf;

import unnamed.Converter;

public final class z0 implements Converter {
    @Override
    public Object newMutableInstance(Object obj) {
        // Any argument that is not an a0 throws ClassCastException here.
        return ((a0) obj).b(a0.e.NEW_MUTABLE_INSTANCE);
    }
}
