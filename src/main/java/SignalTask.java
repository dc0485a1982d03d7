import java.util.TimerTask;

/* Timer task that flags its owner and wakes threads waiting on the
 * shared ContactManager monitor. */
final class SignalTask extends TimerTask
{
    private final ContactManager owner;

    public final void run() {
        // Flag the owner and release any thread waiting on the shared monitor.
        synchronized (ContactManager.getCurrent()) {
            owner.running = true;
            ContactManager.getCurrent().notifyAll();
        }

        // Reschedule the timer
        ContactManager.rescheduleTimer(owner);
    }

    SignalTask(ContactManager owner)
    {
        this.owner = owner;
    }

}
