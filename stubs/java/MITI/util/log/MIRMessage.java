// Stand-in for the host program's message type, shared by the message catalogs.
package MITI.util.log;

import java.text.MessageFormat;

public class MIRMessage {
    private final String level;
    private final String text;

    public MIRMessage(String level, String text) {
        this.level = level;
        this.text = text;
    }

    /**
     * Fills the text's placeholders; arguments past the last placeholder that are not blank are
     * appended, so one text reads well with or without them.
     */
    public String getMessage(Object... args) {
        MessageFormat format = new MessageFormat(text);
        StringBuilder message = new StringBuilder(format.format(args));
        for (int i = format.getFormatsByArgumentIndex().length; i < args.length; i++) {
            if (args[i] != null && !args[i].toString().isBlank()) {
                message.append(' ').append(args[i]);
            }
        }
        return message.toString();
    }

    public void log(Object... args) {
        MIRLogger.getLogger().log(level, getMessage(args), null);
    }

    public void log(Throwable throwable, Object... args) {
        MIRLogger.getLogger().log(level, getMessage(args), throwable);
    }
}
