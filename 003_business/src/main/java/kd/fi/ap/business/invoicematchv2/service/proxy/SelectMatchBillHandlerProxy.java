/*
 * Builds an ordered chain of match-bill handlers for one context and pipes a DataSet through it.
 * Each handler whose isFireHandle is true takes the previous handler's output as its input. The
 * chain holds six built-in handlers, then any handlers supplied by extension plugins, then the
 * amount-sign filter, so that filter always runs after the extension handlers.
 */
package kd.fi.ap.business.invoicematchv2.service.proxy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.business.invoicematchv2.service.handler.AmtSignFilterMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.DefaultSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.OrderSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.OtherSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.PuracceptSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.PurinSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.PurreceiveSelectMatchBillHandler;
import kd.fi.ap.business.invoicematchv2.service.handler.SelectMatchBillContext;
import kd.sdk.fi.ap.extpoint.invoicematch.service.ISelectMatchBillHandler;

public class SelectMatchBillHandlerProxy {

    private static final Log logger = LogFactory.getLog(SelectMatchBillHandlerProxy.class);

    /**
     * Returns inputDataSet unchanged when no handler fires.
     */
    public static DataSet fireFieldHandle(SelectMatchBillContext context, DataSet inputDataSet){
        List<ISelectMatchBillHandler> matchBillHandlers = getMatchBillHandlers(context);
        DataSet outDataSet = inputDataSet;

        for (ISelectMatchBillHandler matchBillHandler : matchBillHandlers) {
            if(matchBillHandler.isFireHandle()){
                logger.info("handle execute : " + matchBillHandler.getClass().getSimpleName());
                // Reassigning outDataSet makes order matter: a handler sees only the rows and
                // fields left by the handlers before it.
                outDataSet =  matchBillHandler.fieldHandle(outDataSet);
            }
        }

        return outDataSet;
    }

    private static List<ISelectMatchBillHandler> getMatchBillHandlers(SelectMatchBillContext context){
        List<ISelectMatchBillHandler> matchBillHandlers = new ArrayList<>(4);
        matchBillHandlers.add(new DefaultSelectMatchBillHandler(context));
        matchBillHandlers.add(new OrderSelectMatchBillHandler(context));
        matchBillHandlers.add(new PurinSelectMatchBillHandler(context));
        matchBillHandlers.add(new PurreceiveSelectMatchBillHandler(context));
        matchBillHandlers.add(new PuracceptSelectMatchBillHandler(context));
        matchBillHandlers.add(new OtherSelectMatchBillHandler(context));

        // A new proxy is built on each call, and its field initializer creates a fresh
        // PluginProxy, so extension handlers are fetched again for every fireFieldHandle.
        InvoiceMatchFormProxy invoiceMatchFormProxy = new InvoiceMatchFormProxy();
        List<ISelectMatchBillHandler> extHandlers = invoiceMatchFormProxy.fireAddSelectMatchBillHandlers();

        matchBillHandlers.addAll(extHandlers);

        // Added last so it filters whatever the built-in and extension handlers produced.
        matchBillHandlers.add(new AmtSignFilterMatchBillHandler(context));
        return matchBillHandlers;
    }
}
