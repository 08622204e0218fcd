/*
 * Callback that receives a serializer config, an object and a fastjson SerializeWriter.
 */
package unnamed;

import com.alibaba.fastjson.serializer.SerializeWriter;

public interface MessageHandler extends EventBase {
    void handle(SerializeConfig config, Object obj, SerializeWriter writer);
}
