package unnamed;

public interface MessageHandler extends EventBase {
    void handle(SerializeConfig config, Object obj, SerializeWriter writer);
}
