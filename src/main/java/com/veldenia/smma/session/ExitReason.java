package com.veldenia.smma.session;

/**
 * Why a session or one of its states ended. The order matters: when two parallel branches end,
 * the session keeps the later (higher) of their reasons, so None comes first.
 */
public enum ExitReason {
    None,
    Completed,
    Aborted,
    TimedOut,
    SilenceTimedOut,
    Perms,
    MediaUnavailable,
    DiskSpace,
    Error
}
