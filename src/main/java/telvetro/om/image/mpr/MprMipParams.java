package telvetro.om.image.mpr;

import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.MipMethod;
import lorratec.util.HashCodeUtil;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;

import telvetro.om.image.mpr.events.MipEvent;

/**
 * Model for MIP (Maximum Intensity Projection) parameters in the 2D images.
 * 
 * 
 */
public class MprMipParams {
    
	/**
	 * The default size for theMIP in the 2D images.
	 */
	private static final double DEFAULT_MIP_SIZE = 5;
    /**
	 * The name of the property used to set the default MIP size.
	 */
	public static final String DefaultMipSizeProperty = "mpr.mip.size";
    /**
	 * The name of the property used to set the default for "background
	 * computation" parameter of MIP.
	 */
	public static final String DefaultMipBackgroundComputationProperty = "mpr.mip.backgroundComputation";
    /**
	 * The combo box model to select the type of MIP
	 */
	private MipComboBoxModel comboBoxModel;
	
    /**
	 * The object used to broadcast MIP events.
	 */
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * The current MIP size for the 2D images.
	 */
	private double size = getDefaultMipSize();

    /**
	 * This array keeps in memory the last size for each MIP Method. Allows
	 * user to restore the last size of the MIP for a given MIP type.
	 */
	private double[] lastSize = new double[MipMethod.values().length];

    /**
	 * Flag used to decide whether to compute the thickness of an MIP over an
	 * entire study.
	 */
	private boolean isWholeBody;

    /**
	 * The current MIP method to use.
	 */
	private MipMethod method = MipMethod.MIP_NONE;
	
    /**
	 * The default MIP method to use.
	 */
	private MipMethod defaultMethod = MipMethod.MIP_NONE;
    /**
	 * The last MIP method used.
	 */
	private MipMethod lastMethod = MipMethod.MIP_NONE;
    /**
	 * Flag used to decide whether to update MIP in the background or in the
	 * foreground
	 */
	private boolean isBackgroundComputation = thisLorratecApplication.getBooleanProperty(DefaultMipBackgroundComputationProperty, false);
    /**
     * If true, use fast redraw when MIP is being changed
     */
    private boolean isAllowMipFastRedraw = false;
	/**
	 * Flag indicating if this instance is being adjusted.
	 */
	private boolean isAdjusting;
	
	/**
	 * Only copied by copyParams, compared by equals and shown by toString; no event is fired when
	 * it changes.
	 */
	private boolean useVolumetricRendering = false;
    /**
	 * Constructor.
	 */
	public MprMipParams() {
		// Built before the lastSize loop; the model's super constructor takes the enum values and
		// does not touch lastSize.
		this.comboBoxModel = new MipComboBoxModel();
		// Initialisation.
        final MipMethod[] values = MipMethod.values();
        // Seeds a remembered size only for maximum and minimum projection; every other method
        // starts at -1, which restoreLast treats as "nothing to restore".
        for (final MipMethod method : values) {
            double val;
            switch (method) {
            case MIP_MAXIMUM:
            case MIP_MINIMUM:
                val = getDefaultMipSize();
                break;
            default:
                val = -1;
                break;
            }
            this.lastSize[method.ordinal()] = val;
        }
	}

	/**
	 * Returns true if MIP is enabled
	 * 
	 * @return true if MIP is enabled, false otherwise
	 */
	public boolean isMipEnabled() {
		return method != MipMethod.MIP_NONE;
	}
	
    /**
     * Returns the mpr method
     * 
     * @return the mpr method
     */
    public MipMethod getMipMethod() {
        return this.method;
    }

	/**
	 * Enables/disables the MIP.
	 * 
	 * @param enable
	 *            true to enable MIP.
	 */
	public void enableMip(final boolean enable) {
	    if (enable) {
            setMipMethod(MipMethod.MIP_MAXIMUM);
        } else {
            setMipMethod(MipMethod.MIP_NONE);
        }
	}
    /**
     * Sets the MIP method
     * 
     * @param mipMethod
     *            the MIP method
     */
    public void setMipMethod(final MipMethod mipMethod) {
        // A repeated call with the current method is a no-op, which also ends the loop with the
        // combo box model: its setSelectedItem calls back here with the same value.
        if (!this.method.equals(mipMethod)) {
            this.method = mipMethod;
            if (mipMethod != MipMethod.MIP_NONE) {
                // MIP_NONE is never stored as the last method, so restoreLast can turn MIP back on
                // with the method used before disabling.
                this.lastMethod = mipMethod;
            }
            // The event is fired before the combo box is synchronised, so listeners see the new
            // method while the combo box may still show the old one.
            this.getEventProducer().fireEvent(new MipEvent(this, this));
            comboBoxModel.setSelectedItem(mipMethod);
        }
    }

    /**
     * Get the last MIP method used to change MIP mode smoothly
     * 
     * @return the last MIP method used
     */
    public MipMethod getLastMipMethod() {
        return this.lastMethod;
    }

    /**
     * Set the last MIP method used to change MIP mode smoothly
     * 
     * @param lastMethod
     *            the last MIP method used
     */
    public void setLastMethod(final MipMethod lastMethod) {
        this.lastMethod = lastMethod;
    }

    /**
     * Sets the MIP size. Notifies the listeners only if the size has changed.
     * 
     * @param mipSize
     *            The mipSize
     */
    public void setMipSize(final double mipSize) {
        setMipSize(mipSize, false);
    }
    /**
     * Returns the MIP size.
     * 
     * @return the MIP size.
     */
    public double getMipSize() {
        return this.size;
    }

    /**
     * Sets whether the MIP should be computed over the whole study
     * 
     * @param wholeBody
     *            true if the MIP should be computed over the whole study
     */
    public void setWholeBody(final boolean wholeBody) {
        if (this.isWholeBody != wholeBody) {
            this.isWholeBody = wholeBody;
            this.getEventProducer().fireEvent(new MipEvent(this, this));
        }
    }

    /**
     * Returns true if the MIP should be computed over the whole study
     * 
     * @return true if the MIP should be computed over the whole study
     */
    public boolean isWholeBody() {
        return this.isWholeBody;
    }

    /**
     * Returns the default MIP size.
     * 
     * @return the default MIP size.
     */
    public static double getDefaultMipSize() {
        // The property is read as a float, so a configured size keeps only float precision;
        // without the property the size is 5.
        return thisLorratecApplication.getFloatProperty(DefaultMipSizeProperty, (float) MprMipParams.DEFAULT_MIP_SIZE);
    }

    /**
     * Returns the combo box model that handles the different MIP methods for
     * the user.
     * 
     * @return the combo box model.
     */
    public ComboBoxModel getComboBoxModel() {
        return this.comboBoxModel;
    }

    /**
     * Copy params from another instance.
     * 
     * @param mprMipParams
     *            another instance
     */
    public void copyParams(final MprMipParams mprMipParams) {
    	// Copies state without going through the setters, so exactly one event is fired at the
    	// end; the adjusting flag and the default method are not copied, and the combo box is
    	// synchronised with the copied method.
    	lastMethod = mprMipParams.lastMethod;
    	size = mprMipParams.getMipSize();
    	// A copy of the array, so later setLastSize calls on either instance do not affect the
    	// other.
    	lastSize = Arrays.copyOf(mprMipParams.lastSize, mprMipParams.lastSize.length);
        method = mprMipParams.getMipMethod();
        comboBoxModel.setSelectedItem(method);
        isBackgroundComputation = mprMipParams.isBackgroundComputation();
        isAllowMipFastRedraw = mprMipParams.isAllowMipFastRedraw();
        isWholeBody = mprMipParams.isWholeBody();
        useVolumetricRendering = mprMipParams.useVolumetricRendering();
        getEventProducer().fireEvent(new MipEvent(this, this));
    }
	/**
	 * Returns true if MIP must be computed in background, false otherwise
	 * 
	 * @return true if MIP must be computed in background, false otherwise
	 */
	public boolean isBackgroundComputation() {
		return isBackgroundComputation;
	}
	
	public void setBackgroundComputation(boolean isBackgroundComputation) {
		if (this.isBackgroundComputation != isBackgroundComputation) {
			this.isBackgroundComputation = isBackgroundComputation;
			this.getEventProducer().fireEvent(new MipEvent(this, this));
		}
	}

	public boolean isAllowMipFastRedraw() {
		return this.isAllowMipFastRedraw;
	}

	public void setAllowMipFastRedraw(boolean isAllowMipFastRedraw) {
		// No event is fired here, unlike the other setters.
		this.isAllowMipFastRedraw = isAllowMipFastRedraw;
	}
    
	/**
	 * Order matters: the method is set first, so the size that follows is remembered under the new
	 * method in lastSize.
	 */
	public void updateFromImageWindowParam(ImageWindowParam imageWindowParam) {
		setMipMethod(imageWindowParam.getMprMipMethod());
		double mprMipSize = imageWindowParam.getMprMipSize();
		// A size of zero or less switches MIP off instead of being applied.
		if (mprMipSize > 0) {
			setMipSize(mprMipSize);
		}
		else {
			System_Out_Display.addSaveMsg("MIP disabled because MIP size is not specified in the .display");
			setMipMethod(MipMethod.MIP_NONE);
		}
		
		Boolean mprMipBackgroundComputation = imageWindowParam.isMprMipBackgroundComputation();
		// Null means the display parameters leave this choice open, and the current setting is
		// kept.
		if (mprMipBackgroundComputation != null) {
			setBackgroundComputation(mprMipBackgroundComputation);
		}
		
		setWholeBody(imageWindowParam.isMprMipWholeBody());
	}
    
	/**
	 * Returns the object used to broadcast MIP events.
	 * 
	 * @return the object used to broadcast MIP events.
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}
    
	public void setMipSize(final double mipSize, final boolean isAdjusting) {
        // The size is remembered for the current method even when it equals the current size, so
        // lastSize is always up to date.
        this.lastSize[this.method.ordinal()] = mipSize;
		// An unchanged size still fires when only the adjusting flag differs, so listeners get the
		// final non-adjusting event after a drag.
		if (size != mipSize || this.isAdjusting != isAdjusting) {
			size = mipSize;
			final MipEvent event = new MipEvent(MprMipParams.this, MprMipParams.this);
            this.isAdjusting = isAdjusting;
            event.setIsAdjusting(isAdjusting);
			getEventProducer().fireEvent(event);
		}
	}
    /**
     * Get the last curent size for this MIP method. It allows smooth MIP size
     * restoring
     * 
     * @param mipMethod
     *            the MIP method used
     * @return the last MIP size used fpr the given MIP method
     */
    public double getLastSize(final MipMethod mipMethod) {
        return this.lastSize[mipMethod.ordinal()];
    }

    /**
     * Set the last curent size for this MIP method. It allows smooth MIP
     * restoring
     * 
     * @param size
     *            the last MIP size used
     * @param mipMethod
     *            the last MIP method used
     */
    public void setLastSize(final double size, final MipMethod mipMethod) {
        this.lastSize[mipMethod.ordinal()] = size;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(final Object obj) {
        if (!(obj instanceof MprMipParams)) {
            return false;
        }
        final MprMipParams p = (MprMipParams) obj;

        // lastMethod, lastSize, defaultMethod and the combo box are not compared; size is compared
        // with ==, so NaN sizes never match.
        return isAdjusting == p.isAdjusting &&
                isAllowMipFastRedraw == p.isAllowMipFastRedraw &&
                isBackgroundComputation == p.isBackgroundComputation &&
                size == p.size &&
                method == p.method &&
                isWholeBody == p.isWholeBody &&
                useVolumetricRendering == p.useVolumetricRendering; 

    }

    /**
     * Model handling the different MIP.
     * 
     * 
     */
    private class MipComboBoxModel extends DefaultComboBoxModel {
		/**
		 * Generated serial version UID.
		 */
		private static final long serialVersionUID = 1L;
		/**
         * The constructor.
         */
        public MipComboBoxModel() {
			// Lists every MIP method in enum order, including MIP_NONE.
			super(MipMethod.values());
        }
     
        /**
		 * Get the item being selected
		 * 
		 * @param method
		 *            the item being selected
		 * @return the item being selected
		 */
		public Object getItem(final MipMethod method) {
			// Returns the given method itself when it is a MipMethod value, and the first enum
			// value otherwise.
			final MipMethod[] items = MipMethod.values();
			
			for (final MipMethod item : items) {
			    if (item == method) {
			    	return item;
			    }
			}
			
			return items[0];
		}

        /**
         * @see javax.swing.DefaultComboBoxModel#setSelectedItem(java.lang.Object)
         * @param anItem
         */
        @Override
		public void setSelectedItem(final Object anItem) {
            super.setSelectedItem(anItem);
            // Selecting in the UI updates the model; setMipMethod stops the recursion because the
            // method is then already equal.
            setMipMethod((MipMethod)anItem);
        }
        /**
         * An overload for MipMethod arguments, chosen at compile time; setMipMethod uses it
         * because its argument is declared as MipMethod.
         */
        public void setSelectedItem(final MipMethod method) {
            setSelectedItem(getItem(method));
			}
        }
        
	/**
	 * Turns MIP back on with the last non-NONE method and its remembered size, only when that size
	 * is positive, so methods seeded with -1 are skipped.
	 */
	public void restoreLast() {
		// Restore method
		if (getLastSize(lastMethod) > 0)
		{
			setMipMethod(lastMethod);
			// Runs after the method change so the size is stored in lastSize under the restored
			// method.
			setMipSize(getLastSize(lastMethod));		
		}	
		}
		
	public void setDefaultMethod(MipMethod defaultMethod) {
		this.defaultMethod = defaultMethod;
		}
		
	public MipMethod getDefaultMethod() {
		return defaultMethod;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result = 23;
        // Uses the same fields as equals except useVolumetricRendering; equal objects still give
        // equal hashes.
        result = HashCodeUtil.hash(result, this.isAdjusting);
        result = HashCodeUtil.hash(result, this.isAllowMipFastRedraw);
        result = HashCodeUtil.hash(result, this.isBackgroundComputation);
        result = HashCodeUtil.hash(result, this.size);
        result = HashCodeUtil.hash(result, this.method);
        result = HashCodeUtil.hash(result, this.isWholeBody);
        return result;
    }
    
    /**
     * Sets whether volumetric rendering is used
     * 
     * @param value
     *            true to use volumetric rendering, false otherwise
     */
	public void setUseVolumetricRendering(final boolean value) {
		this.useVolumetricRendering = value;
	}
	
	public boolean useVolumetricRendering() {
		return this.useVolumetricRendering;
	}
	@Override
	public String toString() {
		// The size is printed with one decimal, for example 5.0 for the default.
		return String.format("MIP: %s %4.1f (whole: %b) volumetricRendering: %b",
				this.getMipMethod(),
				this.getMipSize(),
				this.isWholeBody,
				this.useVolumetricRendering);
	}
}
