package com.c2.comm.model.changeLog;

/**
 * One line of a change log.
 */
public class ChangeText {
    public String text = "";
}
