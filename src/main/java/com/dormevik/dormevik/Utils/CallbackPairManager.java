/*
 * Hands out one Retrofit callback per request and records each result under the manager's lock.
 * Every callback marks its side as arrived and then calls finish, which reports to the pair once
 * both sides are in. The first failure recorded is kept as error and decides that the pair hears
 * onFailure; otherwise it gets both calls and responses. Each manager serves one pair of requests,
 * since done is never reset.
 */
package com.dormevik.dormevik.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Joins two parallel requests: once both have answered, the pair hears onResponse if both
 * succeeded, or onFailure with the first failure; later results are ignored. Waiting for both
 * hands the pair both calls.
 */
public class CallbackPairManager<A, B> {
    private final CallbackPair<A, B> pair;
    private Call<A> call1;
    private Response<A> response1;
    private Call<B> call2;
    private Response<B> response2;
    /**
     * done makes sure the pair is called at most once, even when both callbacks reach finish at
     * the same time.
     */
    private boolean leftArrived, rightArrived, done;
    private Throwable error;

    public CallbackPairManager(CallbackPair<A, B> pair) {
        this.pair = pair;
    }

    public Callback<A> getLeftCallback() {
        return new Callback<A>() {
            @Override
            public void onResponse(Call<A> call, Response<A> response) {
                // Locks the outer instance, the same monitor that finish takes with synchronized
                // (this).
                synchronized (CallbackPairManager.this) {
                    call1 = call;
                    response1 = response;
                    leftArrived = true;
                }
                finish();
            }

            @Override
            public void onFailure(Call<A> call, Throwable t) {
                synchronized (CallbackPairManager.this) {
                    call1 = call;
                    leftArrived = true;
                    // Keeps the first failure: if the left call times out and the right one is
                    // then refused, the pair receives the timeout.
                    if (error == null) error = t;
                }
                finish();
            }
        };
    }

    public Callback<B> getRightCallback() {
        return new Callback<B>() {
            @Override
            public void onResponse(Call<B> call, Response<B> response) {
                synchronized (CallbackPairManager.this) {
                    call2 = call;
                    response2 = response;
                    rightArrived = true;
                }
                finish();
            }

            @Override
            public void onFailure(Call<B> call, Throwable t) {
                synchronized (CallbackPairManager.this) {
                    call2 = call;
                    rightArrived = true;
                    if (error == null) error = t;
                }
                finish();
            }
        };
    }

    private void finish() {
        synchronized (this) {
            // Checked and set under the lock, so exactly one thread passes; the pair itself is
            // called outside the lock so its code does not hold up the other callback.
            if (done || !leftArrived || !rightArrived) {
                return;
            }
            done = true;
        }
        if (error != null) {
            pair.onFailure(call1, call2, error);
        } else {
            // Both sides reached onResponse; Retrofit calls that for any HTTP reply, so the pair
            // still has to check each response's status.
            pair.onResponse(call1, response1, call2, response2);
        }
    }
}
