/*
 * Builds a fixed catalogue of volume-rendering presets as public static constants, each a VrtClut
 * filled in while the class initializes. Every preset takes its element 0 through
 * getClutElement(0), adds colour entries as (position, red, green, blue) and opacity entries as
 * (position, alpha), and most then set four lighting factors; the presets that skip lighting keep
 * whatever VrtClut starts with. The constants are created in textual order the first time the
 * class is touched. The ALL array at the end gathers the nine presets that are given an icon.
 */
package telvetro.om.image.mpr.vrt;

import lorratec.awt.ImageIconManager;
import lorratec.om.image.MipMethod;

/**
 * Holds only static constants and declares no instance members, so an instance of this class would
 * carry no state.
 */
public class DefaultVrtCluts {

    // ******************************************* //
    //                 C"T"                        //
    // ******************************************* //
    
    public static final VrtClut CT_BONE_CLUT = new VrtClut("CT_BONE") {{
        // Each {{ ... }} block is an anonymous subclass of VrtClut whose instance initializer runs
        // right after the VrtClut constructor, so getClutElement(0) relies on that constructor
        // having made element 0 ready. This preset's opacity is 0 from -3024 up to -16.4458 and
        // about 0.7 from 641.385 to 3071. It sets no icon and no lighting and is left out of ALL.
        VrtClutElement element1 = getClutElement(0);
        // Integer and float literals are mixed as positions throughout the file, so the position
        // parameter is a floating type and integers widen into it. In every preset, entries are
        // added in ascending order of position.
        element1.addColorMapEntry(-3024,        0f,             0f,             0f);
        element1.addColorMapEntry(-16.4458f,    0.729412f,      0.254902f,      0.301961f);
        element1.addColorMapEntry(641.385f,     0.905882f,      0.815686f,      0.552941f);
        element1.addColorMapEntry(3071,         1f,             1f,             1f);
        element1.addOpacityMapEntry(-3024,      0f);
        element1.addOpacityMapEntry(-16.4458f,  0f);
        element1.addOpacityMapEntry(641.385f,   0.715686f);
        element1.addOpacityMapEntry(3071,       0.705882f);
    }};

   public static final VrtClut CT_IS_BONE_CLUT = new VrtClut("CT_BONE_1") {{
        // The icon is looked up through the ImageIconManager singleton during class
        // initialization. Any exception from that lookup would surface as an
        // ExceptionInInitializerError and make every constant in this class unusable, not just
        // this one.
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtBone1.png"));
        // Colour and opacity lists need not share positions or counts. Here the colour points sit
        // at 100.1, 223 and 357, the opacity points sit at 97, 220 and 344, and there are six
        // colour entries against seven opacity entries.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);                
        element1.addColorMapEntry(100.1f,   1f,         0.45098f,   0.45098f);
        element1.addColorMapEntry(223f,     1f,         0.75686f,   0.43922f);
        element1.addColorMapEntry(357f,     0.99608f,   1f,         0.83137f);        
        element1.addColorMapEntry(789f,     1f,         1f,         1f);               
        element1.addColorMapEntry(1839f,    1f,         1f,         1f);       
        element1.addOpacityMapEntry(-3024,  0f);        
        element1.addOpacityMapEntry(97,     0f);
        element1.addOpacityMapEntry(220,    0.35f);
        element1.addOpacityMapEntry(344,    0.76f);                 
        element1.addOpacityMapEntry(785,    0.98f);
        element1.addOpacityMapEntry(1178,   0.95f);        
        element1.addOpacityMapEntry(1846,   1f);        

        // The same four lighting values (0.30, 0.80, 0.50, 32) are repeated in CT_SV_BONE_CLUT,
        // CT_IS_CTA_CLUT and CT_SV_DE_GOUT_CLUT. A change meant for all of them has to be made in
        // each block.
        setAmbientLight(0.30f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.50f);
        setSpecularPowerFactor(32.0f);
    }};
    
    public static final VrtClut CT_SV_BONE_CLUT = new VrtClut("CT_BONE_2") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtBone2.png"));
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);
        element1.addColorMapEntry(132,      1.0f,       0.0f,       0.0f);
        element1.addColorMapEntry(187,      0.9809524f, 0.14677872f,  0.02464986f);
        element1.addColorMapEntry(328,      1.0f,       1.0f,       1.0f);
        element1.addColorMapEntry(751,      1.0f,       1.0f,       1.0f);
        element1.addColorMapEntry(801,      0.89411765f,0.89411765f,1.0f);
        // Opacity is 0 up to 132 and reaches 0.507 at 328. It holds that value until 751, then
        // drops to 0.388 at 801, the last point.
        element1.addOpacityMapEntry(-3024,  0.0f);        
        element1.addOpacityMapEntry(132,    0.0f);
        element1.addOpacityMapEntry(187,    0.14556617f);
        element1.addOpacityMapEntry(328,    0.50722647f);                 
        element1.addOpacityMapEntry(751,    0.50722647f);
        element1.addOpacityMapEntry(801,    0.38757318f);        

        setAmbientLight(0.30f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.50f);
        setSpecularPowerFactor(32.0f);
    }};    
    
    public static final VrtClut CT_IS_CTA_CLUT = new VrtClut("CTA") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCTA.png"));
        // Colour starts changing at 180, but opacity stays 0 until 187 and reaches 0.16 by 191.
        // The colour list ends at 470, while opacity goes on to 0.86 at 1467 and 0.88 at 2808.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(180,      1.0f,       0.14118f,   0.18431f);
        element1.addColorMapEntry(246,      1.0f,       0.62745f,   0.1098f);
        element1.addColorMapEntry(470,      1.0f,       1.0f,       1.0f);  
        element1.addOpacityMapEntry(-3024,  0.0f);
        element1.addOpacityMapEntry(187,    0.0f);
        element1.addOpacityMapEntry(191,    0.16f);
        element1.addOpacityMapEntry(251,    0.43f);
        element1.addOpacityMapEntry(470,    0.6f);
        element1.addOpacityMapEntry(1467,   0.86f);
        element1.addOpacityMapEntry(2808,   0.88f);

        setAmbientLight(0.30f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.50f);
        setSpecularPowerFactor(32.0f);
    }};
    
    public static final VrtClut CT_SV_CAROTIDS_CLUT = new VrtClut("CT_CAROTIDS") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtCarotids.png"));
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(216f,        0.49019608f,  0f,           0f);
        element1.addColorMapEntry(240f,        0.22352941f,  0.02745098f,  0.015686275f);        
        element1.addColorMapEntry(260f,        0.5176471f,   0.105882354f, 0.09019608f);        
        element1.addColorMapEntry(291f,        1.0f,         0.7882353f,   0.05882353f);        
        element1.addColorMapEntry(509f,        0.53333336f,  0.76862746f,  1.0f);        
        element1.addColorMapEntry(609f,      1f,           1f,         1f);
        element1.addColorMapEntry(866f,    1f,           1f,         1f);
        element1.addColorMapEntry(1061f,    1f,           1f,         1f);
        // Opacity here does not rise steadily. It goes from 0.387 at 240 to 0.029 at 260 and back
        // up to 0.474 at 291, holds 1 from 609 to 866, and falls to 0 at 1061, its last point.
        element1.addOpacityMapEntry(-3024,   0f);        
        element1.addOpacityMapEntry(216f,     0.0f);
        element1.addOpacityMapEntry(240f,     0.38662514f);
        element1.addOpacityMapEntry(260f,     0.029342595f);
        element1.addOpacityMapEntry(291f,     0.47428018f);
        element1.addOpacityMapEntry(509f,     0.7423987f);
        element1.addOpacityMapEntry(609f,     1f);
        element1.addOpacityMapEntry(866f,   1f);
        element1.addOpacityMapEntry(1061f,   0f);

        // The values 0.28, 0.80, 0.25 and 18 are shared with CT_SV_VASCULAR_CLUT only.
        setAmbientLight(0.28f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.25f);
        setSpecularPowerFactor(18.0f);
    }};

    /**
     * This preset and CT_MUSCLE_CLUT are built with the same name string "CT_MUSCLE" but with
     * different points and lighting. Only this one is listed in ALL.
     */
    public static final VrtClut CT_IS_MUSCLE_CLUT = new VrtClut("CT_MUSCLE") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtMuscle.png"));
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(-10f,    0.66f,      0.18f,         0.17f);
        element1.addColorMapEntry(452f,     0.99608f,   1f,         0.83137f);        
        element1.addOpacityMapEntry(-3024,  0.0f);
        element1.addOpacityMapEntry(-10f,    0.0f);
        // Opacity climbs from 0 at -10 to 0.43 at 0, the steepest step in this preset. It then
        // reaches 0.80 at 452 and eases to 0.70 at 3100, past the last colour point at 452.
        element1.addOpacityMapEntry(0f,  0.43f);
        element1.addOpacityMapEntry(452f,   0.80f);        
        element1.addOpacityMapEntry(3100f,  0.70f);

        // These are the lowest specular values in the file: specular 0.10 with a power factor of
        // 1.0.
        setAmbientLight(0.40f);
        setDiffuseLigth(0.60f);
        setSpecularLight(0.10f);
        setSpecularPowerFactor(1.0f);
    }};       
      
    public static final VrtClut CT_MUSCLE_CLUT = new VrtClut("CT_MUSCLE") {{
        // Colour and opacity share their positions here (-3024, -155.407, 217.641, 419.736, 3071).
        // No icon or lighting is set, and the preset is not in ALL.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(-155.407f,  0.549020f,   0.250980f,   0.149020f);        
        element1.addColorMapEntry(217.641f, 0.882353f,  0.603922f,  0.290196f);
        element1.addColorMapEntry(419.736f, 1f,         0.937033f,  0.954531f);        
        element1.addColorMapEntry(3071,     0.827451f,  0.658824f,  1f);
        element1.addOpacityMapEntry(-3024,  0.0f);
        element1.addOpacityMapEntry(-155.407f, 0.0f);
        element1.addOpacityMapEntry(217.641f, 0.676471f);
        element1.addOpacityMapEntry(419.736f,  0.833333f);
        element1.addOpacityMapEntry(3071,    0.803922f);
    }};

    
    public static final VrtClut CT_BONE2_CLUT = new VrtClut("CT_BONE2") {{
        // The last two points, at 419.736 and 3071, are identical to CT_MUSCLE_CLUT's for both
        // colour and opacity. The two presets differ only below 419.736.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,             0f,             0f);        
        element1.addColorMapEntry(143.556f, 0.615686f,      0.356863f,      0.184314f);
        element1.addColorMapEntry(166.222f, 0.882353f,      0.603922f,      0.290196f);
        element1.addColorMapEntry(214.389f, 1f,             1f,             1f);        
        element1.addColorMapEntry(419.736f, 1f,             0.937033f,      0.954531f);        
        element1.addColorMapEntry(3071,     0.827451f,      0.658824f,      1f);
        element1.addOpacityMapEntry(-3024,  0.0f);
        element1.addOpacityMapEntry(143.556f, 0.0f);
        element1.addOpacityMapEntry(166.222f, 0.686275f);
        element1.addOpacityMapEntry(214.389f,  0.696078f);
        element1.addOpacityMapEntry(419.736f, 0.833333f);
        element1.addOpacityMapEntry(3071,   0.803922f);
    }};

    public static final VrtClut CT_SV_VASCULAR_CLUT = new VrtClut("CT_VASCULAR") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtVascular.png"));
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(123f,     0.7254902f,   0.30588236f,   0.050980393f);        
        element1.addColorMapEntry(173f,     0.7176471f,   0f,         0f);        
        element1.addColorMapEntry(188f,     0.80784315f,   0.75686276f,   0.40784314f);
        element1.addColorMapEntry(352f,     1f,         0.8392157f,   0.18431373f);
        element1.addColorMapEntry(367f,     0.5921569f,   0.8666667f,   1f);
        element1.addColorMapEntry(387f,     0.8352941f,   0.94509804f,   1f);
        element1.addColorMapEntry(740f,     1f,         0.92156863f,   0.78431374f);
        element1.addColorMapEntry(788f,     1f,         0.9137255f,   0.75686276f);        
        // Opacity alternates as position rises: 0.379 at 173, 0.237 at 188, 0.628 at 352 and 0.153
        // at 367. It then holds 1.0 from 387 to 740 and drops to 0 at 788.
        element1.addOpacityMapEntry(-3024f,     0f);        
        element1.addOpacityMapEntry(123,    0.0f);
        element1.addOpacityMapEntry(173,    0.37914422f);
        element1.addOpacityMapEntry(188,    0.23685718f);
        element1.addOpacityMapEntry(352,    0.62847465f);
        element1.addOpacityMapEntry(367,    0.1533755f);
        element1.addOpacityMapEntry(387,    1.0f);
        element1.addOpacityMapEntry(740,    1.0f);
        element1.addOpacityMapEntry(788,    0.0f);

        setAmbientLight(0.28f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.25f);
        setSpecularPowerFactor(18.0f);
    }};    
    
    public static final VrtClut CT_SV_DE_LUNG_CLUT = new VrtClut("CT_LUNG") {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtLung.png"));
        // Apart from the -3024 anchor, every point lies between -735 and -373. Opacity is 0 at
        // both ends of that band and peaks at 0.153 between -552 and -429.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        element1.addColorMapEntry(-735f,     0.22352941f,   0.61960787f,   0.80784315f);        
        element1.addColorMapEntry(-626f,     0.66666670f,   0.83921570f,   0.91764706f);        
        element1.addColorMapEntry(-552f,     0.95686275f,   0.98039216f,   0.99215686f);
        element1.addColorMapEntry(-429f,     1.0f,         1.0f,         1.0f);
        element1.addColorMapEntry(-373f,     0.24313726f,   0.6274510f,   0.81568630f);        
        element1.addOpacityMapEntry(-3024f,     0f);
        element1.addOpacityMapEntry(-735f,    0.0f);
        element1.addOpacityMapEntry(-626f,    0.14103308f);
        element1.addOpacityMapEntry(-552f,    0.15337550f);
        element1.addOpacityMapEntry(-429f,    0.15337550f);
        element1.addOpacityMapEntry(-373f,    0f);
        
        // Diffuse goes above 1 here. The same four values are reused by TEST_CLUT and
        // OVERLAY_CLUT.
        setAmbientLight(0.5494f);       // 0.5494
        setDiffuseLigth(1.0386f);       //  1.0386
        setSpecularLight(0.9f);         // 0.9
        setSpecularPowerFactor(72.0f);  // 72
    }};
    
    public static final VrtClut CT_SV_DE_GOUT_CLUT = new VrtClut("CT_GOUT") {{
        // This preset sets lighting but no icon, so it is not in ALL. The blank line splits the
        // points into a band from 90 to 453 and a band from 1654 to 1754.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,                 0f,                 0f);        
        element1.addColorMapEntry(90f,      0.2509804f,         0f,                 0f);
        element1.addColorMapEntry(123f,     0.5019608f,         0.2509804f,         0.0f);
        element1.addColorMapEntry(278f,     0.8943231f,         0.8921246f,         0.9952125f);
        element1.addColorMapEntry(453f,     0.89611363f,        0.8747564f,         1.0f);
        
        element1.addColorMapEntry(1654f,    0.9332159f,         0.51486444f,        0.08901022f);
        element1.addColorMapEntry(1704f,    0.89411765f,        0.89411765f,        1.0f);
        element1.addColorMapEntry(1754f,    0.8426667f,         0.8426667f,         0.94007844f);
        element1.addOpacityMapEntry(-3024,  0f);        
        element1.addOpacityMapEntry(90f,    0.0f);
        element1.addOpacityMapEntry(123f,   0.37183937f);
        element1.addOpacityMapEntry(278f,   0.5910834f);
        element1.addOpacityMapEntry(453f,   0.47428018f);
        // Opacity peaks at 1 at 1654, halves to 0.5 at 1704, and reaches 0 at 1754, the last
        // position given.
        element1.addOpacityMapEntry(1654f,  1f);
        element1.addOpacityMapEntry(1704f,  0.5f);
        element1.addOpacityMapEntry(1754f,  0f);
        
        setAmbientLight(0.30f);
        setDiffuseLigth(0.80f);
        setSpecularLight(0.50f);
        setSpecularPowerFactor(32.0f);
    }};

    /**
     * Only this preset and MR_MIP_CLUT use the two-argument constructor with
     * MipMethod.MIP_MAXIMUM; all the others pass just a name. It sets no lighting.
     */
    public static final VrtClut CT_MIP_CLUT = new VrtClut("CT_MIP", MipMethod.MIP_MAXIMUM) {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutCtMip.png"));
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0f,         0f,         0f);        
        // Colour is white from -637.62 onward. Opacity rises from 0 at -637.62 to 1 at 700 and
        // stays at 1 until 3071.
        element1.addColorMapEntry(-637.62f, 1f,         1f,         1f);        
        element1.addColorMapEntry(700f,     1f,         1f,         1f);
        element1.addColorMapEntry(3071,     1f,         1f,         1f);
        element1.addOpacityMapEntry(-3024,  0f);                
        element1.addOpacityMapEntry(-637.62f,   0f);
        element1.addOpacityMapEntry(700f,    1f);
        element1.addOpacityMapEntry(3071,    1f);
    }};
    
    // ------
    // TEST CLUT
    // ------
    
    public static final VrtClut TEST_CLUT = new VrtClut("TEST") {{
        // The points are symmetric about 0: grey 0.6 and opacity 0.6 from -5 to 5, with opacity 0
        // at ±10 and beyond. The outer colour points sit at ±3024, not at 3071. No icon is set,
        // and the preset is not in ALL.
        VrtClutElement element1 = getClutElement(0);
        element1.addColorMapEntry(-3024,    0.0f,       0.0f,       0.0f);        
        element1.addColorMapEntry(-5,       0.6f,       0.6f,       0.6f);
        element1.addColorMapEntry(5,        0.6f,       0.6f,       0.6f);
        element1.addColorMapEntry(3024,     0.0f,       0.0f,       0.0f);
        element1.addOpacityMapEntry(-3024,  0.0f);        
        element1.addOpacityMapEntry(-10,    0.0f);
        element1.addOpacityMapEntry(-5,     0.6f);
        element1.addOpacityMapEntry(5,      0.6f);
        element1.addOpacityMapEntry(10,     0.0f);
        element1.addOpacityMapEntry(3024,   0.0f);
        
        setAmbientLight(0.5494f);       // 0.5494
        setDiffuseLigth(1.0386f);       //  1.0386
        setSpecularLight(0.9f);         // 0.9
        setSpecularPowerFactor(72.0f);  // 72
    }};
    
    // ******************************************* //
    //                 M"R"                        //
    // ******************************************* //
    
    public static final VrtClut MR_MIP_CLUT = new VrtClut("MR_MIP", MipMethod.MIP_MAXIMUM) {{
        setIcon(ImageIconManager.getInstance().retrieveIconFromName("vrtClutMrMip.png"));
        VrtClutElement element1 = getClutElement(0);
        // Unlike the CT presets, this axis starts at 0 and ends at 2800. Opacity follows the
        // CT_MIP_CLUT shape: 0 up to 98.3725 and 1 from 416.637.
        element1.addColorMapEntry(0,     0f,         0f,         0f);        
        element1.addColorMapEntry(98.3725f,  1f,         1f,         1f);        
        element1.addColorMapEntry(416.637f,  1f,         1f,         1f);
        element1.addColorMapEntry(2800f,     1f,         1f,         1f);
        element1.addOpacityMapEntry(0,      0f);
        element1.addOpacityMapEntry(98.3725f,   0f);
        element1.addOpacityMapEntry(416.637f,    1f);
        element1.addOpacityMapEntry(2800f,       1f);

    }};    
    
    // ******************************************* //
    //                 OVERLAY                     //
    // ******************************************* //
    
    public static final VrtClut OVERLAY_CLUT = new VrtClut("Overlay") {{
        VrtClutElement element1 = getClutElement(0);
        // Colour is the same at both ends. Opacity is 0 up to position 0 and 1 from position 1 to
        // 3024, a step one unit wide.
        element1.addColorMapEntry(-3024,        0.8f, 0.8f, 1.0f);  
        element1.addColorMapEntry(3024,        0.8f, 0.8f, 1.0f);  
        element1.addOpacityMapEntry(-3024,  0.0f);
        element1.addOpacityMapEntry(0,      0f);
        element1.addOpacityMapEntry(1f,       1f);
        element1.addOpacityMapEntry(3024,       1f);
        setAmbientLight(0.5494f);       // 0.5494
        setDiffuseLigth(1.0386f);       //  1.0386
        setSpecularLight(0.9f);         // 0.9
        setSpecularPowerFactor(72.0f);  // 72       
    }};
    
    
    /**
     * This array must stay below every constant it lists, because static fields initialize in
     * textual order and an earlier placement would capture nulls. It holds exactly the nine
     * presets that set an icon, in an order different from their declarations. CT_BONE, CT_MUSCLE,
     * CT_BONE2, CT_SV_DE_GOUT, TEST and OVERLAY are reachable only through their own fields.
     */
    public static final VrtClut [] ALL = {
      CT_IS_BONE_CLUT, CT_SV_BONE_CLUT, CT_SV_CAROTIDS_CLUT, CT_SV_DE_LUNG_CLUT, CT_SV_VASCULAR_CLUT, CT_IS_CTA_CLUT, CT_IS_MUSCLE_CLUT, CT_MIP_CLUT, MR_MIP_CLUT  
    };
}
