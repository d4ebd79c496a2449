package callbacks;

/**
 * The two buttons of a confirmation dialog.
 */
public interface PinCallback {
    void onConfirm();

    void onCancel();
}
