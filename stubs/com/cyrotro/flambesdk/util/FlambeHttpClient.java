// Stand-in for the maker's SDK HTTP client: only handed to a share target, which makes no call on it.
package com.cyrotro.flambesdk.util;

public class FlambeHttpClient {
}
