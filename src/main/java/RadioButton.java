// Перемикаюча иконка
public final class RadioButton extends Setting {
	// Чи має бути включеним
	private boolean initiallyChecked;

	private HttpForm form;

	public RadioButton(HttpForm f, String name, String value, boolean checked) {
		super(name, value, checked);
		initiallyChecked = checked;
		form = f;
	}

	// Повернутися до налаштувань, закладених за замовчуванням
	public final void reset() {
		setEnabled(initiallyChecked);
	}

	// Встановлює вмикання/вимикання перемикача
	public final void setEnabled(boolean enabled) {
		// Turning a button on clears the other buttons of the form. Turning it off affects only
		// this one.
		this.enabled = enabled;
		// При включенні вимикаємо інші перемикачі форми
		if (enabled && form != null)
			form.uncheckOthers(this);
	}
}
