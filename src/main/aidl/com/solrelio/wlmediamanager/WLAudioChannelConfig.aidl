package com.solrelio.wlmediamanager;

parcelable WLAudioChannelConfig;
