package com.wuala.loader2.service;

// Stand-in for the loader's API (the host program is not to be had): only the members this project calls.
public enum ESystem {
}
