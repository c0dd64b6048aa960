package com.evribex.service;

parcelable SimpleEvribexDevice;
