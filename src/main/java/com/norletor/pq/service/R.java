package com.norletor.pq.service;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int service_description = 2130837505;
        public static final int service_name = 2130837504;
    }
}
