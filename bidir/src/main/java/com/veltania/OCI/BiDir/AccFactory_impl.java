/*
 * Acceptor factory that layers BiDir over another acceptor factory. Its id and tag come from the
 * shared transport manager. create_acceptor either builds a callback acceptor on that manager
 * alone or asks the delegate factory for a real acceptor and wraps it, so both kinds feed the same
 * manager.
 */
package com.veltania.OCI.BiDir;

import com.veltania.OCI.AccFactory;
import com.veltania.OCI.Acceptor;
import com.veltania.OCI.InvalidParam;
import com.veltania.OCI.Param;
import com.veltania.OCI.ParamSeqHelper;

public class AccFactory_impl extends com.veltania.CORBA.LocalObject implements AccFactory {
    public int id() {
        return transportManager_.id();
    }

    public int tag() {
        return transportManager_.tag();
    }

    public com.veltania.OCI.AccFactoryInfo get_info() {
        return info_;
    }

    /**
     * Accepts only two names: callback, a boolean Any, and params, a parameter-sequence Any. The
     * two conflict when callback is true, whichever comes first. For example, callback=true gives
     * a callback acceptor, params=p gives a wrapped delegate acceptor, and an empty list throws
     * INITIALIZE rather than InvalidParam.
     */
    public Acceptor create_acceptor(Param[] params) throws InvalidParam {
        Acceptor acceptor = null;
        boolean callback = false;
        Param[] delegateParams = null;

        for(int i = 0; i < params.length; ++i) {
            if(params[i].name.equals("callback")) {
                try {
                    callback = params[i].value.extract_boolean();
                } catch(org.omg.CORBA.BAD_OPERATION ex) {
                    throw new InvalidParam(params[i], "wrong type");
                }
                // Catches the order params-then-callback; the params branch below catches the
                // reverse.
                if(callback && delegateParams != null) {
                    throw new InvalidParam(params[i], "no params needed for callback acceptor");
                }
            } else if(params[i].name.equals("params")) {
                if(callback) {
                    throw new InvalidParam(params[i], "no params needed for callback acceptor");
                }
                try {
                    delegateParams = ParamSeqHelper.extract(params[i].value);
                } catch(org.omg.CORBA.BAD_OPERATION ex) {
                    throw new InvalidParam(params[i], "wrong type");
                }
            } else {
                throw new InvalidParam(params[i], "unknown parameter");
            }
        }

        if(callback) {
            acceptor = new CallbackAcceptor_impl(transportManager_);
        } else if(delegateParams != null) {
            acceptor = delegate_.create_acceptor(delegateParams);
            acceptor = new Acceptor_impl(transportManager_, acceptor);
        } else {
            throw new org.omg.CORBA.INITIALIZE("Missing parameter `params'");
        }

        return acceptor;
    }

    /**
     * The delegate must be non-null, because its info is fetched here and kept inside this
     * factory's info.
     */
    public AccFactory_impl(TransportManager transportManager,
                           AccFactory delegate) {
        transportManager_ = transportManager;
        delegate_ = delegate;

        //
        // Create AccFactoryInfo
        //
        com.veltania.OCI.AccFactoryInfo delegateInfo =
            delegate_.get_info();
        info_ = new AccFactoryInfo_impl(transportManager_.id(),
                                        transportManager_.tag(),
                                        delegateInfo);
    }

    private TransportManager transportManager_;
    private AccFactory delegate_;
    private AccFactoryInfo_impl info_;
}
