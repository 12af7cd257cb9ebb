/*
 * Shows a list whose items are themselves JCheckBox components, each toggled by a mouse press.
 * Every constructor calls initialize, which installs a renderer that restyles and returns the item
 * itself, a mouse listener that flips the item's checked state, and single selection, so the model
 * must hold only JCheckBox instances.
 */
package com.velronia.checklist;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import unnamed.StringDecoder;

/**
 * Swing JList with checkboxes as its items
 *
 * @param <E>
 */
public class CheckBoxList<E> extends JList<E> {
	/**
	 * Static, so one 1-pixel empty border is shared by the unselected rows of every list.
	 */
	protected static Border checkBorder = new EmptyBorder(1, 1, 1, 1);

	public CheckBoxList(E[] items) {
		super(items);
		initialize();
	}

	public CheckBoxList() {
		super();
		initialize();
	}

	private void initialize() {
		setCellRenderer(new ListCellRenderer<Object>() {

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				// The list items are the JCheckBox components themselves
				value = (JCheckBox) value;
				((JCheckBox) value).setBackground(isSelected ? getSelectionBackground()
						: getBackground());
				((JCheckBox) value).setForeground(isSelected ? getSelectionForeground()
						: getForeground());
				((JCheckBox) value).setEnabled(isEnabled());
				((JCheckBox) value).setFont(getFont());
				((JCheckBox) value).setFocusPainted(false);
				((JCheckBox) value).setBorderPainted(true);
				((JCheckBox) value).setBorder(isSelected ? UIManager
						.getBorder(StringDecoder.decode("")) : checkBorder);
				return (Component) value;
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// locationToIndex gives -1 when the list has no rows and otherwise the nearest
				// row, so a press below the last item toggles that item.
				if (index != -1) {
					JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);
					checkbox.setSelected(!checkbox.isSelected());
					// The checkbox is only painted through the renderer, not a live child
					// component, so the list is repainted to show its new state.
					repaint();
				}
			}
		});

		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	public CheckBoxList(ListModel<E> dataModel) {
		super(dataModel);
		initialize();
	}

	public CheckBoxList(Vector<? extends E> listData) {
		super(listData);
		initialize();
	}
}
