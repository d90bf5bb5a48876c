package com.solrelio.wlmediamanager;

parcelable WLAudioFormat;
