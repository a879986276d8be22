package com.welvirel.arabchat;

import androidx.core.content.FileProvider;

/** File provider for downloaded app updates. */
public final class UpdateFileProvider extends FileProvider {}
