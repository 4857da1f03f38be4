/*
 * Marks a request that was cancelled rather than failed.
 */
package com.scoreloop.client.android.core.controller;

public class RequestCancelledException extends Exception {

}
