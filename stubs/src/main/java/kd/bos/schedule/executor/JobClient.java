// Stand-in for the host platform (kd.bos): runs a dispatched job at once, in the calling thread: creates the
// task class and calls execute with the current context and the job's parameters.
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.framework.Registration;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    /** Runs the job; gives back its id. */
    public static String dispatch(JobInfo jobInfo) {
        AbstractTask task = (AbstractTask) Registration.newInstance(jobInfo.getTaskClassname());
        task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
        return jobInfo.getId();
    }
}
