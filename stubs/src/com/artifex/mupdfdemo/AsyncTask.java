package com.artifex.mupdfdemo;

/**
 * Stand-in for the PDF library's own AsyncTask copy: it hands on to the platform's android.os.AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
