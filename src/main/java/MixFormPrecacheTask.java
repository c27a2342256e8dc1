/**
 * Lowers its own thread to minimum priority, waits three seconds, then builds a blank MixForm and
 * stores it for the next MixForm.create. An interrupt ends it silently, and other throwables are
 * logged.
 */
public class MixFormPrecacheTask implements Runnable
{
    MixFormPrecacheTask()
    {
    }

    public void run()
    {
        try
        {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            Thread.sleep(3000);
            MixForm.setCachedInstance(new MixForm(null, null, null, null, null, false, false));
        } catch (InterruptedException e) {}
        catch (Throwable t)
        {
            Log.log("error", "com.service2media.m2active.MixForm", 460,
                        "Throwable in MixForm precacheFormThread run ", t.getClass().getName());
        }
    }
}
