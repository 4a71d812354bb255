/*
 * A checked exception with no fields or message of its own, so callers must declare or catch it.
 */
package com.jalriren.amazon.aim;

public class LoginIncorrectException extends Exception 
{
}
