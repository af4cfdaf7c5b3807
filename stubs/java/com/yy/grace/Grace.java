// A small working stand-in for the outside Grace networking library, written for this project.
package com.yy.grace;

import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.GraceNetworkInterceptor;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Sends requests through its default network and turns each body into the type the request asks
 * for: String and ResponseBody directly, anything else through the first converter factory that
 * takes it.
 */
public final class Grace {
    private final List<Converter.Factory> mConverterFactories;
    private final NetworkConverter.Network mNetwork;
    private final List<RequestInterceptor> mRequestInterceptors;
    private final GraceNetworkInterceptor mNetworkInterceptor;
    private final Executor mExecutor;
    private final List<DefaultRetryStrategy> mRetryStrategies;

    private Grace(Builder builder) {
        mConverterFactories = builder.mConverterFactories;
        mNetwork = builder.mDefaultNetwork != null ? builder.mDefaultNetwork : NetworkOkHttp.network();
        mRequestInterceptors = builder.mRequestInterceptors;
        mNetworkInterceptor = builder.mNetworkInterceptor;
        mExecutor = builder.mExecutor;
        mRetryStrategies = builder.mRetryStrategies;
    }

    public <T> Call<T> newCall(Request<T> request) {
        return new Call<>(this, request);
    }

    Executor executor() {
        return mExecutor;
    }

    /**
     * Sends the request once and returns its converted body; a non-2xx code is a failure. The
     * callback (null for execute) gets a file download's progress.
     */
    Object send(Request<?> request, Callback<?> callback) throws Exception {
        okhttp3.Request networkRequest = request.toNetworkRequest();
        for (RequestInterceptor interceptor : mRequestInterceptors) {
            networkRequest = interceptor.intercept(networkRequest);
        }
        okhttp3.Call call = mNetwork.newCall(networkRequest);
        okhttp3.Response response = mNetworkInterceptor != null
                ? mNetworkInterceptor.intercept(request.getGroup(), call) : call.execute();
        ResponseBody body = new ResponseBody(response.body());
        boolean keepOpen = false;
        try {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code() + " " + response.message() + " for "
                        + networkRequest.url());
            }
            Type type = request.getType();
            if (type == ResponseBody.class) {
                keepOpen = true;
                return body;
            }
            if (type == String.class) {
                return body.string();
            }
            for (Converter.Factory factory : mConverterFactories) {
                Converter converter = factory.get(type);
                if (converter != null) {
                    return converter.convert(request, body, callback);
                }
            }
            throw new IllegalStateException("No converter for " + type);
        } finally {
            if (!keepOpen) {
                body.close();
            }
        }
    }

    /** True when some retry strategy has retries left and allows this failure. */
    boolean shouldRetry(int retried, Throwable t, Request.Group group) {
        for (DefaultRetryStrategy strategy : mRetryStrategies) {
            if (retried < strategy.retryTimes() && strategy.enableRetry(retried, t, group)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final List<Converter.Factory> mConverterFactories = new ArrayList<>();
        private NetworkConverter.Network mDefaultNetwork;
        private final List<RequestInterceptor> mRequestInterceptors = new ArrayList<>();
        private GraceNetworkInterceptor mNetworkInterceptor;
        private Executor mExecutor;
        private final List<DefaultRetryStrategy> mRetryStrategies = new ArrayList<>();

        /** Factories are asked in the order they were added. */
        public Builder addConverterFactory(Converter.Factory factory) {
            mConverterFactories.add(factory);
            return this;
        }

        /**
         * Every request goes through the default network (NetworkOkHttp when none is set); other
         * networks are accepted here but never picked.
         */
        public Builder addNetworkFactory(NetworkConverter.Network network) {
            return this;
        }

        public Builder setDefaultNetwork(NetworkConverter.Network network) {
            mDefaultNetwork = network;
            return this;
        }

        /** A null interceptor is ignored. */
        public Builder addRequestInterceptor(RequestInterceptor interceptor) {
            if (interceptor != null) {
                mRequestInterceptors.add(interceptor);
            }
            return this;
        }

        public Builder setNetworkInterceptor(GraceNetworkInterceptor interceptor) {
            mNetworkInterceptor = interceptor;
            return this;
        }

        /** Where Call.enqueue runs its requests; needed for enqueue. */
        public Builder executor(Executor executor) {
            mExecutor = executor;
            return this;
        }

        public Builder addRetryStrategy(DefaultRetryStrategy strategy) {
            mRetryStrategies.add(strategy);
            return this;
        }

        public Grace build() {
            return new Grace(this);
        }
    }
}
