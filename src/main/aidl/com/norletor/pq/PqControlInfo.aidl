package com.norletor.pq;

parcelable PqControlInfo;
