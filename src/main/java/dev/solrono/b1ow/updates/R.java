package dev.solrono.b1ow.updates;

public final class R { private R() {} }
