/*
 * Mirrors a login request's progress in UserManager.busy: onStart sets it and onComplete clears it
 * for every error code.
 */
package com.zl.bulogame.event;

class BusyFlagCallback implements UserManager.LoginCallback {
    final UserManager userManager;

    BusyFlagCallback(UserManager userManager)
    {
        this.userManager = userManager;
    }

    @Override
    public void onComplete(int errorCode)
    {
        userManager.busy = false;
    }

    @Override
    public void onStart()
    {
        userManager.busy = true;
    }
}
