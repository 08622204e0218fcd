/*
 * Public-field holder of a target type, a target ID and an intercom time, with no methods.
 */
package com.solrerel.voice.projector.entity;

public class ReplyTarget {

    public int targetType;
    public long targetId;
    public long intercomTime;//对讲时间

}
