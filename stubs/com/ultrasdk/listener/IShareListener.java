package com.ultrasdk.listener;

/**
 * Stand-in for another SDK's share listener, which can't be had: the one callback that the Bloc
 * stand-in makes.
 */
public interface IShareListener {
    void onShared(int sharePoint);
}
