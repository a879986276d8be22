package com.welvirel.arabchat;

import x.b_2;

/** File provider for downloaded app updates. */
public final class UpdateFileProvider extends b_2 {}
