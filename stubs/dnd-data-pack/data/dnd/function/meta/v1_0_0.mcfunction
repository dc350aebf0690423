# Marks the data pack version that matches mod version 1.0.0 (IxmeLix.warnDataPack looks for it).
