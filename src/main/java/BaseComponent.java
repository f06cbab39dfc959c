import javax.microedition.lcdui.Graphics;

// Базовий клас для компонентів, що малюються на сторінці
public abstract class BaseComponent {
	// Малює компонент
	public abstract void paint(Graphics g);
}
