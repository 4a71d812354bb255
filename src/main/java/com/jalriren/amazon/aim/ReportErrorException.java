/*
 * A checked exception that carries an optional description as its message.
 */
package com.jalriren.amazon.aim;

public class ReportErrorException extends Exception 
{
    public ReportErrorException() {
    }
    public ReportErrorException(String desc) {
        super(desc);
    }
}
