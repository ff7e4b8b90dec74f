package br.com.lorvaren;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int sola_captor_icon = 0x7f040013;
    }
    
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
    
    public static final class style {
        private style() {}
        public static int Theme_LorvaRen = 0x7f09000a;
    }
}
