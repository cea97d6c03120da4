package org.velneto.foomms

//The trust shown for a talk.
//encrypted: whether it was encrypted.
//certified: whether its people are bound to certificates in the Book.
//GREY is its own verdict, not one that of() gives.
enum class Verdict(val encrypted: Boolean, val certified: Boolean) {
    RED(false, false),
    YELLOW(true, false),
    BLUE(false, true),
    GREEN(true, true),
    GREY(true, false);

    companion object {
        /**
         * Never returns GREY. GREY has the same flags as YELLOW, so the flags alone cannot tell
         * them apart.
         */
        fun of(encrypted: Boolean, certified: Boolean): Verdict =
            if (encrypted && certified) GREEN
            else if (encrypted) YELLOW
            else if (certified) BLUE
            else RED
    }
}
