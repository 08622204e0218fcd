/*
 * Shows a quick contact in the floating voice popup. start builds a bare VFMessage that carries
 * only the contact's key type and key id as its target and hands it to the popup; stop hides the
 * popup on the main thread. Single eager instance.
 */
package unnamed;

import com.solrerel.voice.projector.entity.QuickContact;
import com.solrerel.voice.projector.entity.VFMessage;

/**
 * Shows the chosen quick contact in the floating popup while its name is spoken.
 */
public class QuickCallNotifier {
    public static final QuickCallNotifier instance = new QuickCallNotifier();

    public static QuickCallNotifier getInstance() {
        return instance;
    }

    public void start(QuickContact contact) {
        VFMessage message = new VFMessage();
        message.setTargetType(contact.getKeyType());
        message.setTargetId(contact.getKeyId());
        FloatingVoicePopup.getInstance().showMessage(message);
    }

    public void stop() {
        FloatingVoicePopup.getInstance().hideOnMainThread();
    }
}
