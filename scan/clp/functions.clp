; Functions the rules share

; number of bits set in ?x
(deffunction bit-count (?x)
   (bind ?c 0)
   (while (> ?x 0)
      (bind ?c (+ ?c (mod ?x 2)))
      (bind ?x (div ?x 2)))
   (return ?c))

; digit ?k (1 = most significant) of the ?n-digit number ?x
(deffunction digit (?x ?k ?n)
   (return (mod (div ?x (integer (** 10 (- ?n ?k)))) 10)))

(deffunction sum$ (?list)
   (bind ?s 0)
   (foreach ?x ?list (bind ?s (+ ?s ?x)))
   (return ?s))
