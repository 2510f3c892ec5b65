/*
 * Maps an algorithm value to a new executor on each call. MatchAlgo.NO keeps the first operand and
 * SUBTRACT gives a minus b. Any other value, including null, gives addition.
 */
package kd.fi.ap.business.invoicematchv2.service.algo;

import kd.fi.ap.business.invoicematchv2.bean.MatchAlgo;

public class AlgoExecutorFactory {

    public static IAlgoExecutor getAlgoExecutor(String algo) {
        IAlgoExecutor executor = null;
        if (MatchAlgo.NO.VALUE().equals(algo)) {
            executor = new NoAlgoExecutor();
        } else if (MatchAlgo.SUBTRACT.VALUE().equals(algo)) {
            executor = new SubtractAlgoExecutor();
        } else {
            executor = new AddAlgoExecutor();
        }
        return executor;
    }
}
