package com.evribex.service;

parcelable StreamHost;
