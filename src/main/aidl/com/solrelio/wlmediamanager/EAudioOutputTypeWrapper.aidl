package com.solrelio.wlmediamanager;

parcelable EAudioOutputTypeWrapper;
