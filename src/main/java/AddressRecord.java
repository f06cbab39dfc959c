public final class AddressRecord {

    public String address;
    public boolean active;
    public String name;
    private RadioGroup owner;
    private boolean enabled;

    /**
     * A null name becomes an empty string, while a null address throws.
     */
    public AddressRecord(RadioGroup parent, String addr, String name, boolean ena) {
        /* присоединяем к группе */
        this.owner = parent;
        /* присваиваем адрес */
        setAddress(addr);
        /* присваиваем имя */
        setName(name);
        /* присваиваем флаг безусловного включения */
        enabled = ena;
        /* устанавливаем активность */
        setActive(ena);
    }

    /**
     * Restores the active flag to the value given at construction.
     */
    public final void refresh() {
        setActive(enabled);
    }

    public final void setAddress(String addr) {
        if (addr == null) {
            throw new NullPointerException();
        }
        /* присваиваем адрес */
        address = addr;
    }

    /***
     * Устанавливает активность адреса в группе RadioGroup
     ***/
    public final void setActive(boolean value) {
        /* устанавливаем значение */
        active = value;
        // In a non-optional group, activating this record makes the group select it. Deactivating
        // never notifies the group.
        if (active && (owner != null) && !owner.optional) {
            /* заставляем группу нас выбрать */
            owner.selectOption(this);
        }
    }

    /***
     * Устанавливает имя адреса
     ***/
    public final void setName(String name) {
        if (name != null) {
            this.name = name;
        }
        else {
            this.name = "";
        }
    }

}
