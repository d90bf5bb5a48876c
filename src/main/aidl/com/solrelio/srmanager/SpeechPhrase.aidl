package com.solrelio.srmanager;

parcelable SpeechPhrase;
