package gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Renderer of the language box: each name is shown with the picture at the same index.
 */
public class ComboboxRenderer extends IndentedRenderer {
    private final ImageIcon[] pictures;
    private final String[] names;

    public ComboboxRenderer(ImageIcon[] pictures, String[] names) {
        super(true);
        this.pictures = pictures;
        this.names = names;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The renderer is reused across rows, so the icon is cleared first and a name without a
        // picture shows none.
        setIcon(null);
        // Only indexes present in both arrays are matched.
        for (int i = 0; i < names.length && i < pictures.length; i++) {
            if (names[i].equals(value)) {
                setIcon(pictures[i]);
            }
        }
        return this;
    }
}
