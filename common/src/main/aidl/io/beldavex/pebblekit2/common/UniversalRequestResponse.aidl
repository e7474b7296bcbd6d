package io.beldavex.pebblekit2.common;

interface UniversalRequestResponse {
    Bundle request(in Bundle data);
}
